package app.ui.attrs;

/**
 * Attribute id arrays and the indices into them.
 */
public final class AttrIds {
    /**
     * The constants primaryIndexA to primaryIndexF are positions 0 to 5 in this array, so adding
     * or reordering entries must keep them in step.
     */
    public static final int[] primaryAttrs = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    public static final int primaryIndexA = 0;
    public static final int primaryIndexB = 1;
    public static final int primaryIndexC = 2;
    public static final int primaryIndexD = 3;
    public static final int primaryIndexE = 4;
    public static final int primaryIndexF = 5;
    /**
     * secondaryIndexA and secondaryIndexB are positions 0 and 1 here.
     */
    public static final int[] secondaryAttrs = {
            16842960,
            16843161
    };
    public static final int secondaryIndexA = 0;
    public static final int secondaryIndexB = 1;
    /**
     * The first value here is the same one secondaryAttrs holds at secondaryIndexB and singleAttrs
     * holds alone. paddingIndexA to paddingIndexD are positions 0 to 3.
     */
    public static final int[] paddingAttrs = {
            16843161,
            16843849,
            16843850,
            16843851
    };
    public static final int paddingIndexA = 0;
    public static final int paddingIndexB = 1;
    public static final int paddingIndexC = 2;
    public static final int paddingIndexD = 3;
    public static final int[] cardAttrs = {
            16843173,
            16843551,
            16844359,
            2130968621,
            2130968757
    };
    public static final int[] listAttrs = {
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968731,
            2130968732,
            2130968733,
    };
    public static final int[] searchAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968725,
            2130968734,
            2130968735,
            2130968736,
            2130968911
    };
    public static final int[] textAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] titleAttrs = {
            16843173,
            16844052,
    };
    /**
     * Holds the same six values, in the same order, as primaryAttrs.
     */
    public static final int[] primaryAttrsCopy = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    public static final int[] singleAttrs = {
            16843161,
    };
}
