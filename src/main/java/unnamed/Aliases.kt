package unnamed

// Names the files use for the same message-plumbing types.
typealias Messenger = MessageBus
typealias MessageCodec = PayloadCodec
typealias MethodPlatformChannel = ChannelHandler
typealias MethodChannelResult = ChannelResult
typealias Reply = MessageReply
typealias BasicChannel = SoundHandler
typealias CallbackAdapter = PluginHandler
