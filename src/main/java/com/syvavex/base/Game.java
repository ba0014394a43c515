package com.syvavex.base;

/**
 * The game this client plays. The application names the concrete class (BaseApplication.getGameClass()),
 * and getInstance() makes that one once.
 */
public abstract class Game {
    private static Game instance;

    public static synchronized Game getInstance() {
        if (instance == null) {
            try {
                instance = BaseApplication.getInstance().getGameClass().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Cannot create the game", e);
            }
        }
        return instance;
    }

    public abstract int getGameId();

    public abstract String getAppIdentifier();
}
