package br.com.draderex.tpnads;

/**
 * A network that shows a "more games" page, driven by {@link MoreGamesWrapper}.
 */
public interface TPNMoreGamesNetwork {
    void showMoreGames();

    void enableMoreGamesCache();
}
