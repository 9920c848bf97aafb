-- tplove.Runtime: the event bus native code dispatches to (LuaTools.createRuntimeEventDispatchTask).
local Runtime = { listeners = {} }

-- Adds a listener function for events of name.
function Runtime:addEventListener(name, listener)
    local list = self.listeners[name]
    if not list then
        list = {}
        self.listeners[name] = list
    end
    for _, l in ipairs(list) do
        if l == listener then return end
    end
    list[#list + 1] = listener
end

-- Calls every listener added for event.name with the event.
function Runtime:dispatchEvent(event)
    local list = self.listeners[event.name]
    if not list then return end
    for _, l in ipairs({ unpack(list) }) do
        l(event)
    end
end

return Runtime
