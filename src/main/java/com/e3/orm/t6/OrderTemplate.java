package com.e3.orm.t6;

import java.util.ArrayList;
import java.util.List;

/**
 * T6单据模板: the header items and the detail columns, each kept in the order they were added.
 */
public class OrderTemplate {
	private List<MainItem> mainItems = new ArrayList<MainItem>();

	private List<DetailItem> detailItems = new ArrayList<DetailItem>();

	public void addMainItem(MainItem mainItem) {
		mainItems.add(mainItem);
	}

	public void addDetailItem(DetailItem detailItem) {
		detailItems.add(detailItem);
	}

	public List<MainItem> getMainItems() {
		return mainItems;
	}

	public List<DetailItem> getDetailItems() {
		return detailItems;
	}
}
