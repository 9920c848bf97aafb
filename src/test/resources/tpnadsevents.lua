-- Test helper: require("tpnadsevents")(name) requires the ad plugin, registers a logger for each
-- of its callbacks and its video callbacks, and returns the plugin. Each call appends to the list
-- L, e.g. "Loaded true" (interstitial), "RClosed true true" (incentivized), "start";
-- events() returns the list joined by commas and empties it.
return function(name)
    L = {}
    function events()
        local joined = table.concat(L, ",")
        L = {}
        return joined
    end
    local function logger(event)
        return function(...)
            local line = event
            for _, value in ipairs({...}) do
                line = line .. " " .. tostring(value)
            end
            L[#L + 1] = line
        end
    end
    local plugin = require(name)
    for key, register in pairs(plugin) do
        local event = key:match("^register(%a+)Callback$")
        if event then
            register(logger((event:gsub("Interstitial", ""):gsub("Incentivized", "R"))))
        end
    end
    plugin.registerVideoCallbacks(logger("start"), logger("end"))
    return plugin
end
