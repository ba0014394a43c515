package com.syvavex.base.model;

import java.util.List;

/**
 * The tables a list shows; the version grows whenever the list changes.
 */
public interface TableListDataSource {
    int getTablesListVersion();

    List<BaseTable> getTables();
}
