package br.com.draderex.tpnads;

import com.naef.jnlua.LuaState;

/**
 * A network that shows banners, driven by {@link BannerWrapper}.
 */
public interface TPNBannerNetwork {
    void setAutorefresh(boolean autorefresh);

    /**
     * Shows a banner; the network reads its own arguments from the Lua call.
     */
    void showBanner(LuaState luaState);

    void hideBanner();
}
