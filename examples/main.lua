-- Example game: prints every "system" event, removes the splash, flushes native callbacks.
local Runtime = require "tplove.Runtime"

Runtime:addEventListener("system", function(event)
    print("system event: " .. tostring(event.type) .. (event.url and (" " .. event.url) or ""))
end)

function love.load()
    local crashlytics = require "plugin.crashlytics"
    crashlytics.log("game loaded")
    _removeSplash()
end

function love.update(dt)
    _flushNativeCallbacks()
end
