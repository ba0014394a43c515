/*
 * Stand-in for the game's servers, which are not rebuilt: starts the HTTP(S) stand-in of the web API
 * (HttpStandIn, ports 80 and 443) and the stand-in game server (GameServer, port Accounts.GAME_PORT)
 * on 127.0.0.1. Runs reach them through -Djdk.net.hosts.file=stubs/hosts.
 */
package standin;

public final class StandIns {
    private StandIns() {
    }

    public static synchronized void startOnce() throws java.io.IOException {
        HttpStandIn.start();
        GameServer.start(Accounts.GAME_PORT);
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Stand-in servers are running: HTTP on 80 and 443, game server on " + Accounts.GAME_PORT);
        Thread.currentThread().join();
    }
}
