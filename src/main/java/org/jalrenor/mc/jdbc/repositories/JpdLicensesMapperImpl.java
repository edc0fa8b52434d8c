package org.jalrenor.mc.jdbc.repositories;

/**
 * Returns null for null input. licenseHash maps to hash and nodeId to artifactoryNodeId. The type
 * goes through the type mapper, and the rest is copied by name.
 */
class JpdLicensesMapperImpl implements JpdLicensesMapper {

    private final JpdFeatureLicenseTypeMapper jpdFeatureLicenseTypeMapper = JpdFeatureLicenseTypeMapper.INSTANCE;

    @Override
    public org.jalrenor.mc.license.JpdLicense map(JpdLicense jpd) {
        if (jpd == null) {
            return null;
        }

        org.jalrenor.mc.license.JpdLicense.JpdLicenseBuilder jpdLicense = org.jalrenor.mc.license.JpdLicense.builder();

        jpdLicense.hash(jpd.getLicenseHash());
        jpdLicense.artifactoryNodeId(jpd.getNodeId());
        jpdLicense.type(jpdFeatureLicenseTypeMapper.map(jpd.getType()));
        jpdLicense.validThrough(jpd.getValidThrough());
        jpdLicense.licensedTo(jpd.getLicensedTo());

        return jpdLicense.build();
    }
}
