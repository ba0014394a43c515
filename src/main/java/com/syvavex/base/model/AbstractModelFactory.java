package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;

/**
 * Makes the game's own model objects. The application names the concrete factory
 * (BaseApplication.getModelFactoryClass()), and getInstance() makes that one once.
 */
public abstract class AbstractModelFactory {
    private static AbstractModelFactory instance;

    public static synchronized AbstractModelFactory getInstance() {
        if (instance == null) {
            try {
                instance = BaseApplication.getInstance().getModelFactoryClass().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Cannot create the model factory", e);
            }
        }
        return instance;
    }

    public abstract BaseTable createTable(int tid, TableOptions opts);
}
