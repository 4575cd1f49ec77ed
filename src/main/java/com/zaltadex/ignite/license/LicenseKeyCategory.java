package com.zaltadex.ignite.license;

/**
 *  Define las categorías (clases) de license key.
 *
 */
public enum LicenseKeyCategory {
    DBSH            ( 5),
	ONE             (10),
	TWO             (20),
    DBSHDS          (25),
    AZURE           (30),
    OLD             (99);



    private final int id;

	private LicenseKeyCategory(int id) {
	    this.id = id;
	}

    /**
     * Indica si la categoría es funcionalmente inferior a otra categoría.
     *
     *  Nota: para DBSH y DBSHDS siempre se retorna false.
     *
     * @return true si el ID de esta categoría es mayor que el de la indicada, false en otro caso.
     */
    public boolean isClassBelow(LicenseKeyCategory other) {
        // DBSH and DBSHDS sit outside the ordering, so both comparisons are false for them,
        // although other categories still compare against their IDs.
        if (this == DBSH || this == DBSHDS) {
            return false;
        }
        // A higher ID means a lower class; for example, OLD (99) is below ONE (10).
        return this.id > other.id;
    }

    /**
     * Indica si la categoría es funcionalmente superior a otra categoría.
     *
     *  Nota: para DBSH y DBSHDS siempre se retorna false.
     *
     * @return true si el ID de esta categoría es menor que el de la indicada, false en otro caso.
     */
    public boolean isClassAbove(LicenseKeyCategory other) {
        if (this == DBSH || this == DBSHDS) {
            return false;
        }
        return this.id < other.id;
    }




    /**
     * @return El ID de ésta categoría.
     */
    public int getId() {
        return id;
    }


    /**
     * Devuelve la categoría a partir de su ID.
     * El ID que no sea válido genera excepción.
     */
    public static LicenseKeyCategory fromId(int id) {
        // Linear search by ID; an unknown ID throws instead of returning null.
        for (LicenseKeyCategory category : LicenseKeyCategory.values()) {
            if (category.getId() == id) {
                return category;
            }
        }
        throw new IllegalArgumentException("Unknown license category id ["+id+"]");
    }



}
