/*
 * Adapts category groups and categories loaded from the app database into a two-level expandable
 * list, with groups as parent rows and categories as child rows matched by group id. Both lists
 * are fetched and sorted once in the constructor and re-sorted on every notifyDataSetChanged, so
 * row positions follow the lists' natural ordering. Child rows carry a radio button. Toggling it
 * outside of row binding writes the default category for that category's type to the category
 * table and clears the flag on the other cached categories of the same type. An update receiver is
 * built for the adapter, and unregisterUpdateObserver releases it from the context.
 */
package psv.apps.expmanager.activities.categories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.core.bisnessobjects.Category;
import psv.apps.expmanager.core.bisnessobjects.CategoryGroup;
import psv.apps.expmanager.core.classmodel.CategoryBase;
import psv.apps.expmanager.core.classmodel.DataObjectList;
import psv.apps.expmanager.core.tasks.contentchangedrecievers.AdapterMustUpdateReceiver;
import psv.apps.expmanager.database.DataBase;
import psv.apps.expmanager.database.tables.CategoryTable;

public class CategoryListAdapter extends BaseExpandableListAdapter{
  
  private DataObjectList<CategoryGroup>   categoryGropList;
  private DataObjectList<Category>       categoryList;
  
  private Context mContext;
  private LayoutInflater mInflater;
  private DataBase db;
  /**
   * Set while getChildView binds a row. On a recycled row the old item's listener is still
   * attached when setChecked runs, so this flag stops that call from writing a default for the
   * wrong category.
   */
  boolean isDrawing;
  
  private AdapterMustUpdateReceiver<CategoryBase> updateObserver;
  
  public DataObjectList<CategoryGroup> getCategoryGropList() {
    return categoryGropList;
  }

  public DataObjectList<Category> getCategoryList() {
    return categoryList;
  }

  /**
   * Re-sorts both lists before notifying, so positions used by getGroup and getChildList reflect
   * in-place changes such as updated default flags.
   */
  public void notifyDataSetChanged() {
    Collections.sort(categoryGropList);
    Collections.sort(categoryList);
    super.notifyDataSetChanged();
  }

  public CategoryListAdapter(Context context) {
    mContext = context;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    db = ExpManApp.self().getDb();
    categoryGropList = db.getObjectList(CategoryGroup.class);
    categoryList = db.getObjectList(Category.class);
    
    Collections.sort(categoryGropList);
    Collections.sort(categoryList);
    
    // The receiver is built around this adapter and is released only through
    // unregisterUpdateObserver.
    updateObserver = new AdapterMustUpdateReceiver<CategoryBase>(this);
  }
  
  /**
   * Returns the categories that belong to the group at the given position.
   */
  public DataObjectList<Category> getChildList(long groupPosition) {
    // Every call does a linear scan of all categories, so getChildrenCount, getChild and
    // getChildId each rebuild the list. Example: groups sorted as [id 5, id 9] and groupPosition 1
    // give groupId 9, and only categories whose group id is 9 are collected, in categoryList's
    // sorted order.
    DataObjectList<Category> childList = new DataObjectList<Category>();
    
    int groupId = (int) getGroupId((int)groupPosition);
    for (Category category: categoryList) {
      if (category.getGroup_Id() == groupId) {
        childList.add(category);
      }
    }
    return childList;
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getChildId(int, int)
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // childPosition must be below getChildrenCount for the same group, or get throws.
    return getChildList(groupPosition).get(childPosition).getId();
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getChild(int, int)
   */
  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return getChildList(groupPosition).get(childPosition);
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getChildView( int groupPosition, final int childPosition, 
                            boolean isLastChild, View convertView,
                            ViewGroup parent) {
    isDrawing = true;
    CategoryViewHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.categorychildrow, parent, false);
      holder = new CategoryViewHolder();
      holder.Name = (TextView) convertView.findViewById(R.id.CategoryNameField);
      holder.IsDefault = (RadioButton) convertView.findViewById(R.id.IsDefaultRadioBut);
      holder.categoryTypeIndicator = convertView.findViewById(R.id.categoryTypeIndicator);
      
      convertView.setTag(holder);
    }
    else {
      holder = (CategoryViewHolder)convertView.getTag();
    }
    // The listener below captures this item as final, so a later toggle acts on the category bound
    // here, not on the row's position.
    final Category item = (Category)getChild(groupPosition, childPosition);
    
    if (item != null) {
      holder.Name.setText(item.getName());
      holder.IsDefault.setChecked(item.isDefault());
      holder.IsDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (!isDrawing)
            setDefaultCategory(item, isChecked);
        }
      });
      
      // Type ids 0, 1 and 2 pick red, green and light blue. Type 2 hides the radio button, so no
      // default can be chosen for it. Any other id leaves a recycled row's previous visibility and
      // colour in place.
      switch (item.getCategoryTypeId()) {
        case 0:
          holder.IsDefault.setVisibility(View.VISIBLE);
          holder.categoryTypeIndicator.setBackgroundResource(R.color.red);
          break;
        case 1: 
          holder.IsDefault.setVisibility(View.VISIBLE);
          holder.categoryTypeIndicator.setBackgroundResource(R.color.green);
          break;    
        case 2: 
          holder.IsDefault.setVisibility(View.GONE);
          holder.categoryTypeIndicator.setBackgroundResource(R.color.lightblue);
          break;
      }
      isDrawing = false;
    }
    
    return convertView;
  }
  
  /**
   * Only a check is persisted; an uncheck writes nothing and just refreshes. Example: checking
   * category 7 of type 1 stores type 1 and id 7 through the table, marks the item default, clears
   * every other type-1 category in the cached list, then re-sorts and redraws.
   */
  private void setDefaultCategory(Category item, boolean isCheccked) {
    if (isCheccked) {
      int categoryType = item.getCategoryTypeId();
      db.getDataTable(CategoryTable.class).setDefault(
                categoryType, item.getId());
      item.setDefault(true);
      resetCategoriesByType(categoryType, item.getId());
    }
    notifyDataSetChanged();
  }

  /**
   * Touches only the in-memory list, leaving category Cat_ID as the sole cached default among
   * categories of type Type_ID.
   */
  private void resetCategoriesByType(int Type_ID, int Cat_ID) {
    for (Category cat : categoryList) {
      if (cat.getCategoryTypeId() == Type_ID && cat.getId() != Cat_ID) 
        cat.setDefault(false);
    }
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
   */
  @Override
  public int getChildrenCount(int groupPosition) {
    return getChildList(groupPosition).size();
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getGroup(int)
   */
  @Override
  public Object getGroup(int groupPosition) {
    return categoryGropList.get(groupPosition);
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getGroupCount()
   */
  @Override
  public int getGroupCount() {
    return categoryGropList.size();
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getGroupId(int)
   */
  @Override
  public long getGroupId(int groupPosition) {
    return categoryGropList.get(groupPosition).getId();
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    GroupViewHolder holder;
    if (convertView == null) {
      convertView= mInflater.inflate(R.layout.categorygrouprow, parent, false);
      holder = new GroupViewHolder();
      holder.Name = (TextView) convertView.findViewById(R.id.CategoryNameField);
      holder.EmptyGroup = (TextView) convertView.findViewById(R.id.EmptyGroupMess);
      convertView.setTag(holder);
    }
    else {
      holder = (GroupViewHolder)convertView.getTag();
    }
    CategoryGroup item = (CategoryGroup)getGroup(groupPosition);
    
    if (item != null) {
      holder.Name.setText(item.getName());
      if (getChildrenCount(groupPosition) == 0) {
        holder.EmptyGroup.setVisibility(View.VISIBLE);
      }
      else {
        holder.EmptyGroup.setVisibility(View.GONE);
      }
    }
    return convertView;
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#hasStableIds()
   */
  @Override
  public boolean hasStableIds() {
    // Ids come from the database objects' getId, so they stay with the item when sorting moves it
    // to another position.
    return true;
  }

  /* (non-Javadoc)
   * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
   */
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
  
  public Context getContext() {
    return mContext;
  }
  
  /**
   * The null check and reset make a second call do nothing, so unregisterReceiver is not called
   * twice.
   */
  public void unregisterUpdateObserver() {
    if (updateObserver != null) {
      getContext().unregisterReceiver(updateObserver);
      updateObserver = null;
    }
  }

  private static class GroupViewHolder {
    public TextView Name;
    public TextView EmptyGroup;
}
  
  private static class CategoryViewHolder {
    public TextView Name;
    public RadioButton IsDefault;
    public View categoryTypeIndicator;
  }
}
