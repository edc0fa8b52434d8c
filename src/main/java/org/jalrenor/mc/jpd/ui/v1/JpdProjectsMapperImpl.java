/*
 * Copies the used and allotted values from Jpd.Projects into a new JpdResponse.Projects.
 */
package org.jalrenor.mc.jpd.ui.v1;

import org.jalrenor.mc.jpd.model.Jpd;

public class JpdProjectsMapperImpl implements JpdProjectsMapper {

  @Override
  public JpdResponse.Projects map(Jpd.Projects projects) {
    // With no usage data, it returns null instead of an empty Projects.
    if ( projects == null ) {
      return null;
    }

    JpdResponse.Projects.ProjectsBuilder projectsBuilder = JpdResponse.Projects.builder();

    projectsBuilder.used( projects.getUsed() );
    projectsBuilder.allotted( projects.getAllotted() );

    return projectsBuilder.build();
  }
}
