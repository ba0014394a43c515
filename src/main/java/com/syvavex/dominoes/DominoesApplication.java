/*
 * Configures the dominoes application on top of BaseApplication. It returns class objects, not
 * instances, for the game descriptor, the model and game factories, and the table-creation screen.
 * It also sets fixed flags: logging off, ACRA crash reporting on and board testing off. The
 * annotation gives ACRA an empty form key and a form URI for submitting reports.
 */
package com.syvavex.dominoes;

import android.app.Activity;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.dominoes.game.GameFactory;
import com.syvavex.dominoes.mainhall.CreateTableActivity;
import com.syvavex.dominoes.model.ModelFactory;

import org.acra.annotation.ReportsCrashes;

/**
 * Dominoes application.
 *  
 */
@ReportsCrashes(formKey = "", formUri = "http://crashreports.example/get")
public class DominoesApplication extends BaseApplication {
	
    @Override
    public boolean isLogEnabled() {
	    return false;
    }
    
    @Override
    public boolean isACRAEnabled() {
    	return true;
    }
	
    /**
     * Not an override; it returns a constant false, so any check on it stays disabled.
     */
    public boolean allowBoardTesting() {
    	return false;
    }
    
    /**
     * Returns the Dominoes descriptor, which supplies game id 6 and the version-based identifier.
     */
    @Override
    public Class<? extends Game> getGameClass() {
    	return Dominoes.class;
    }
    
    @Override
    public Class<? extends AbstractModelFactory> getModelFactoryClass() {
    	return ModelFactory.class;
    }

    @Override
    public Class<? extends AbstractGameFactory> getGameFactoryClass() {
    	return GameFactory.class;
    }
    
    @Override
    public Class<? extends Activity> getCreateTableActivity() {
    	return CreateTableActivity.class;
    }
}
