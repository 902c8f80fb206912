/*
 * Binds a list of HudItem entries to rows inflated from the hud_item layout, showing each entry's
 * title and icon. Rows are reused through the list's recycled views. A ViewHolder is stored as
 * each row's tag, so the title and icon views are looked up once per inflated row, not on every
 * bind.
 */
package app.hud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quateren.www.quateren.R;

import java.util.List;

public class HudItemAdapter extends ArrayAdapter<HudItem> {

    /**
     * Caches a row's title and icon views; one instance lives in the tag of each row this adapter
     * inflates.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    public final Context context;

    public HudItemAdapter(List<HudItem> data, Context context) {
        super(context, R.layout.hud_item, data);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        HudItem item = getItem(position);
        // A null entry in the backing list can't be drawn, so binding fails at once instead of
        // showing an empty row.
        if (item == null) {
            throw new IllegalStateException("Unable to get object from item position");
        }

        ViewHolder viewHolder;

        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.hud_item, parent, false);
            viewHolder.title = result.findViewById(R.id.menu_item_title);
            viewHolder.icon = result.findViewById(R.id.menu_item_icon);
            result.setTag(viewHolder);
        } else {
            // A recycled row must have been inflated by this adapter, because its tag is cast
            // straight to ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.title.setText(item.title);
        // The icon is reloaded from resources on every bind, so a reused row never keeps the
        // previous entry's icon.
        Drawable drawableIcon = context.getResources().getDrawable(item.iconResId);
        viewHolder.icon.setImageDrawable(drawableIcon);

        return result;
    }
}
