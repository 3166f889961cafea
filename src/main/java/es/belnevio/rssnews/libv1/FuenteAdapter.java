/*
 * Fills the rows of a source list: ArrayAdapter inflates each row and sets its text from the
 * Fuente's toString(), and getView then adds only the check mark.
 */
package es.belnevio.rssnews.libv1;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows of fuentes_item: the CheckedTextView shows the source and is checked when it is active.
 */
public class FuenteAdapter extends ArrayAdapter<Fuente> {

	public FuenteAdapter(Context context, int resource, List<Fuente> fuentes) {
		super(context, resource, fuentes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds only when resource's root view is a CheckedTextView. The check is set on
		// every call because convertView may be a recycled row that still shows another source's
		// state.
		CheckedTextView ctv = (CheckedTextView) super.getView(position, convertView, parent);
		ctv.setChecked(getItem(position).activa);
		return ctv;
	}
}
