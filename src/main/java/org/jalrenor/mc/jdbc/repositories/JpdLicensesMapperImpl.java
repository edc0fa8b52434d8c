/*
 * Implements the single-license mapping field by field through the model's builder, returning null
 * for a null row. The collection mapping is the interface's default method, which calls this one
 * for each element.
 */
package org.jalrenor.mc.jdbc.repositories;

class JpdLicensesMapperImpl implements JpdLicensesMapper {

    private final JpdFeatureLicenseTypeMapper jpdFeatureLicenseTypeMapper = JpdFeatureLicenseTypeMapper.INSTANCE;

    @Override
    public org.jalrenor.mc.license.JpdLicense map(JpdLicense license) {
        if (license == null) {
            return null;
        }

        org.jalrenor.mc.license.JpdLicense.JpdLicenseBuilder jpdLicense = org.jalrenor.mc.license.JpdLicense.builder();

        jpdLicense.hash(license.getLicenseHash());
        jpdLicense.artifactoryNodeId(license.getNodeId());
        // The license type is converted by the shared type mapper instance held in the field
        // above.
        jpdLicense.type(jpdFeatureLicenseTypeMapper.map(license.getType()));
        jpdLicense.validThrough(license.getValidThrough());
        jpdLicense.licensedTo(license.getLicensedTo());

        return jpdLicense.build();
    }
}
