/*
 * Spinner adapter over the categoryTypeList string array, using one layout for the closed spinner
 * and another for dropdown rows.
 */
package psv.apps.expmanager.activities.categories;

import android.content.Context;
import android.widget.ArrayAdapter;

import psv.apps.expmanager.R;

public class CategoryTypeComboAdapter extends ArrayAdapter<String> {

  public CategoryTypeComboAdapter(Context context) {
    super(  context, 
            R.layout.spinner_item, 
            context.getResources().getStringArray(R.array.categoryTypeList));
    setDropDownViewResource(R.layout.spinner_dropdown_item);
  }
}
