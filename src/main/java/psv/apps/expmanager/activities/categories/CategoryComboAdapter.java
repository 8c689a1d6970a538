/*
 * Spinner adapter over one flat list that mixes CategoryGroup entries with Category entries. In
 * the drop-down, groups use a header layout and categories use a plain item layout. isEnabled
 * disables the group rows, so only categories can be chosen. It also finds the position of the
 * default category and the position of a category by its id.
 */
package psv.apps.expmanager.activities.categories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.classmodel.DataObjectListAdapter;

public class CategoryComboAdapter extends DataObjectListAdapter<CategoryBase> {

	public CategoryComboAdapter(Context context, DataObjectList<CategoryBase> objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down row is inflated anew each time and convertView is ignored, since the two
		// kinds of row use different layouts and a recycled view could be the wrong kind.
		RowViewHolder holder = new RowViewHolder();

		View view;
		CategoryBase item = adapterList.get(position);

		if (item instanceof CategoryGroup) {
			view = mInflater.inflate(R.layout.categorygroupitem, parent, false);
			view.setClickable(true);
			holder.CategoryGroupName = (TextView) view.findViewById(R.id.CatGroupNameField);
		} else {
			view = mInflater.inflate(R.layout.spinner_dropdown_item, parent, false);
			holder.CategoryGroupName = (TextView) view.findViewById(android.R.id.text1);
		}

		view.setTag(holder);

		if (item != null) {
			holder.CategoryGroupName.setText(item.getName());
		}

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		RowViewHolder holder;

		// The closed spinner uses a single layout, so convertView can be reused here along with
		// its holder.
		if (view == null) {
			holder = new RowViewHolder();
			view = mInflater.inflate(R.layout.spinner_item, parent, false);
			holder.CategoryGroupName = (TextView) view.findViewById(android.R.id.text1);
			view.setTag(holder);
		} else {
			holder = (RowViewHolder) view.getTag();
		}

		CategoryBase item = adapterList.get(position);
		if (item != null) {
			holder.CategoryGroupName.setText(item.getName());
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return !(adapterList.get(position) instanceof CategoryGroup);
	}

	/**
	 * Returns the index of the first default category whose type id is not 2. If none exists it
	 * returns 1 for a non-empty list and -1 for an empty one. Example: [Group, Cat(default, type
	 * 0)] gives 1, and [Group, Cat(default, type 2)] also gives 1 through the fallback.
	 */
	public int getDefaultCategoryPosition() {
		for (CategoryBase cb : adapterList) {
			if (cb instanceof Category) {
				Category cat = (Category) cb;
				if (cat.isDefault() && cat.getCategoryTypeId() != 2) {
					return adapterList.indexOf(cb);
				}
			}
		}
		return (!adapterList.isEmpty()) ? 1 : -1;
	}

	@Override
	public int getPositionById(int id) {
		int position;
		for (position = 0; position < adapterList.size(); position++) {
			CategoryBase cb = adapterList.get(position);
			if (cb instanceof Category && cb.getId() == id) {
				return position;
			}
		}
		return -1;
	}

	private static class RowViewHolder {
		public TextView CategoryGroupName;
	}

}
