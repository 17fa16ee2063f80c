/*
 * Names are sent as they stand, so renaming a constant changes the request.
 */
package tr.gov.dalrolix.manisasehirhastanesi.models.enums;

/**
 * LocationBox point categories sent by name: all pharmacies (category) or those on duty (exType).
 */
public enum EPharmacyCategory {
    ECZANE,
    PHARMACYONDUTY
}
