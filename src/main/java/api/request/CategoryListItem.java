/*
 * Entry for the category list; it only passes its fixed number and key to the base.
 */
package api.request;

public class CategoryListItem extends BaseListItem {

    protected CategoryListItem() {
        super(65556, "CategoryList");
    }

}
