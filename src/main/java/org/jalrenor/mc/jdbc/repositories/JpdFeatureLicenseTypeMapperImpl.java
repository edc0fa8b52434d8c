/*
 * Converts each repository LicenseType constant to the license package constant of the same name,
 * and returns null for null.
 */
package org.jalrenor.mc.jdbc.repositories;

class JpdFeatureLicenseTypeMapperImpl implements JpdFeatureLicenseTypeMapper 
{

    public org.jalrenor.mc.license.LicenseType map(LicenseType type) {
        if ( type == null ) {
            return null;
        }

        org.jalrenor.mc.license.LicenseType licenseType;

        // Each case maps by name. A repository constant without a case here reaches the default
        // and throws IllegalArgumentException, and the distribution extractor hits this when it
        // reads a license row of that type.
        switch ( type ) {
            case OSS: licenseType = org.jalrenor.mc.license.LicenseType.OSS;
            break;
            case JCR: licenseType = org.jalrenor.mc.license.LicenseType.JCR;
            break;
            case CE: licenseType = org.jalrenor.mc.license.LicenseType.CE;
            break;
            case COMMERCIAL: licenseType = org.jalrenor.mc.license.LicenseType.COMMERCIAL;
            break;
            case EDGE_TRIAL: licenseType = org.jalrenor.mc.license.LicenseType.EDGE_TRIAL;
            break;
            case EDGE: licenseType = org.jalrenor.mc.license.LicenseType.EDGE;
            break;
            case TRIAL: licenseType = org.jalrenor.mc.license.LicenseType.TRIAL;
            break;
            case ENTERPRISE: licenseType = org.jalrenor.mc.license.LicenseType.ENTERPRISE;
            break;
            case ENTERPRISE_PLUS_TRIAL: licenseType = org.jalrenor.mc.license.LicenseType.ENTERPRISE_PLUS_TRIAL;
            break;
            case ENTERPRISE_PLUS: licenseType = org.jalrenor.mc.license.LicenseType.ENTERPRISE_PLUS;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + type );
        }

        return licenseType;
    }
}
