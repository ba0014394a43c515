/*
 * Builds the dominoes Table for each table id and its options, so the shared base code gets
 * dominoes rules.
 */
package com.syvavex.dominoes.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

/**
 * Makes dominoes tables.
 */
public class ModelFactory extends AbstractModelFactory {
    @Override
    public BaseTable createTable(int tid, TableOptions opts) {
        return new Table(tid, opts);
    }
}
