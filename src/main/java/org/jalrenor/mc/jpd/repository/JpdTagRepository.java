package org.jalrenor.mc.jpd.repository;

import java.util.List;

import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.tags.ui.v1.TagRequest;

/**
 * Repository to modify {@link Jpd#getTags()}.
 */
public interface JpdTagRepository {

  /**
   * Update the tags of a JPD.
   *
   * @param jpd the JPD to be updated
   * @param tagsToAdd the list of tags to be set on the JPD
   */
  void updateTags(Jpd jpd, List<TagRequest> tagsToAdd);

  /**
   * Checks whether every tag in the request list already exists.
   */
  boolean allTagsExist(List<TagRequest> tagIds);
}
