package app.model;

import com.velviro.gadget.mypt.R;

/**
 * The attribute sets the custom views read with obtainStyledAttributes; each is the styleable of
 * that view, so an index is the position of the attribute in its declare-styleable.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /** SectionListView: fastScrollView. */
    public static final int[] attrSetIron = R.styleable.SectionListView;
    /** AutoResizableTextView: autoResize, ellipsis, separator. */
    public static final int[] autoResizableTextView = R.styleable.AutoResizableTextView;
    /** HomeMenuTableLayout: rowDivider. */
    public static final int[] HOME_MENU_TABLE_LAYOUT = R.styleable.HomeMenuTableLayout;
    /** RatioLayout children: ratioGravity, heightRatio, heightBasis, widthRatio, widthBasis, alignRatio. */
    public static final int[] attrSetEdge = R.styleable.RatioLayout_Layout;
    /** RatioLayout: ratio. */
    public static final int[] attrSetDusk = R.styleable.RatioLayout;
    /** DraggableListView: listDivider. */
    public static final int[] DraggableListView = R.styleable.DraggableListView;
    /** DraggableGridView: rowSpacing, contentPaddingTop. */
    public static final int[] attrSetGarnet = R.styleable.DraggableGridView;
}
