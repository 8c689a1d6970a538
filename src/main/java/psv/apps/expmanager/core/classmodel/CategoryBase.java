package psv.apps.expmanager.core.classmodel;

/**
 * Every subclass starts with id -1, the unsaved marker below.
 */
public abstract class CategoryBase extends DataObject
{
	//id=-1 => незарегестрированная в базе категория
	public CategoryBase()
	{
		id = -1;
	}
}
