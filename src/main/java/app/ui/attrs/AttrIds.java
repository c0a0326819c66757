package app.ui.attrs;

/**
 * Attribute id arrays of the state list drawable, colour state list, font family and gradient
 * styleables, and the indices into them.
 */
public final class AttrIds {
    /**
     * The constants stateListDrawableDitherIndex to stateListDrawableExitFadeDurationIndex are
     * positions 0 to 5 in this array, so adding or reordering entries must keep them in step.
     */
    public static final int[] stateListDrawableAttrs = {
            android.R.attr.dither,
            android.R.attr.visible,
            android.R.attr.variablePadding,
            android.R.attr.constantSize,
            android.R.attr.enterFadeDuration,
            android.R.attr.exitFadeDuration
    };
    public static final int stateListDrawableDitherIndex = 0;
    public static final int stateListDrawableVisibleIndex = 1;
    public static final int stateListDrawableVariablePaddingIndex = 2;
    public static final int stateListDrawableConstantSizeIndex = 3;
    public static final int stateListDrawableEnterFadeDurationIndex = 4;
    public static final int stateListDrawableExitFadeDurationIndex = 5;
    /**
     * animatedStateListDrawableItemIdIndex and animatedStateListDrawableItemDrawableIndex are
     * positions 0 and 1 here.
     */
    public static final int[] animatedStateListDrawableItemAttrs = {
            android.R.attr.id,
            android.R.attr.drawable
    };
    public static final int animatedStateListDrawableItemIdIndex = 0;
    public static final int animatedStateListDrawableItemDrawableIndex = 1;
    /**
     * The first value here is the drawable that animatedStateListDrawableItemAttrs holds at
     * animatedStateListDrawableItemDrawableIndex and stateListDrawableItemAttrs holds alone.
     * animatedStateListDrawableTransitionDrawableIndex to
     * animatedStateListDrawableTransitionReversibleIndex are positions 0 to 3.
     */
    public static final int[] animatedStateListDrawableTransitionAttrs = {
            android.R.attr.drawable,
            android.R.attr.toId,
            android.R.attr.fromId,
            android.R.attr.reversible
    };
    public static final int animatedStateListDrawableTransitionDrawableIndex = 0;
    public static final int animatedStateListDrawableTransitionToIdIndex = 1;
    public static final int animatedStateListDrawableTransitionFromIdIndex = 2;
    public static final int animatedStateListDrawableTransitionReversibleIndex = 3;
    public static final int[] colorStateListItemAttrs = {
            android.R.attr.color,
            android.R.attr.alpha,
            android.R.attr.lStar,
            2130968621,
            2130968757
    };
    public static final int[] fontFamilyAttrs = {
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968731,
            2130968732,
            2130968733,
    };
    public static final int[] fontFamilyFontAttrs = {
            android.R.attr.font,
            android.R.attr.fontWeight,
            android.R.attr.fontStyle,
            android.R.attr.ttcIndex,
            android.R.attr.fontVariationSettings,
            2130968725,
            2130968734,
            2130968735,
            2130968736,
            2130968911
    };
    public static final int[] gradientColorAttrs = {
            android.R.attr.startColor,
            android.R.attr.endColor,
            android.R.attr.type,
            android.R.attr.centerX,
            android.R.attr.centerY,
            android.R.attr.gradientRadius,
            android.R.attr.tileMode,
            android.R.attr.centerColor,
            android.R.attr.startX,
            android.R.attr.startY,
            android.R.attr.endX,
            android.R.attr.endY
    };
    public static final int[] gradientColorItemAttrs = {
            android.R.attr.color,
            android.R.attr.offset,
    };
    /**
     * Holds the same six values, in the same order, as stateListDrawableAttrs.
     */
    public static final int[] animatedStateListDrawableAttrs = {
            android.R.attr.dither,
            android.R.attr.visible,
            android.R.attr.variablePadding,
            android.R.attr.constantSize,
            android.R.attr.enterFadeDuration,
            android.R.attr.exitFadeDuration
    };
    public static final int[] stateListDrawableItemAttrs = {
            android.R.attr.drawable,
    };
}
