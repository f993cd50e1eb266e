package gameserver;

/** Part of the game-server stand-in (see GameServer): answers for its own hosts, else null. */
final class StoreRoutes {
    private StoreRoutes() { }

    static GameServer.Response handle(GameServer.Request request) throws Exception {
        return null;
    }
}
