package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import album.model.SectionItem;

/**
 * Holds one section header of a sectioned photo grid: its title and check mark.
 */
public class SectionViewHolder {

    public final TextView title;
    public final ImageView check;
    /**
     * The section shown; the adapter rebinds only when it changes.
     */
    public SectionItem album;

    public SectionViewHolder(TextView title, ImageView check) {
        this.title = title;
        this.check = check;
    }

    public void setSection(SectionItem section) {
        album = section;
        if (title != null) {
            title.setText(section != null ? section.getDisplayName() : null);
        }
    }

    public void setChecked(boolean checked) {
        if (check != null) {
            check.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }
}
