-- The game's settings, found by require "config". plugin.tpngoogleiap reads the licence key from
-- application.license.google.key; no key is made here.
application = {
    license = {
        google = {
            key = "",
        },
    },
}
