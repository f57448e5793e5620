package com.melvovio.app.modules.catalog;

import android.os.Bundle;

import com.melvovio.app.modules.exhibitorlist.ExhibitorsFragment;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;

/**
 * The catalog of an event, the screen of the catalog tile (15): the "catalog" rows with image and
 * title, by name, narrowed by the launcher's group and the picked categories like the exhibitor
 * list. A row opens the catalog item.
 */
public class CatalogFragment extends ExhibitorsFragment {

	@Override
	protected String getTable() {
		return "catalog";
	}

	@Override
	protected String getSubtitleColumn() {
		return "title";
	}

	@Override
	protected String getModuleTypeId() {
		Bundle args = getArguments();
		String moduleTypeId = args == null ? null : args.getString("moduletypeid");
		return StringUtil.isNullOrBlank(moduleTypeId) ? "15" : moduleTypeId;
	}

	@Override
	protected String getCategoriesGroupName() {
		return "catalogcategories";
	}

	@Override
	protected String getDetailClassName() {
		return Navigator.catalogDetailClassName;
	}

	@Override
	protected String getDetailTitle() {
		return LocalizationUtil.getStringFromDb("catalog_title_detail");
	}

	@Override
	protected String getEmptyText() {
		return LocalizationUtil.getStringFromDb("catalog_label_no_items");
	}
}
