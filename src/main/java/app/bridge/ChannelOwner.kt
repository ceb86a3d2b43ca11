package app.bridge

/** Owner of a MessageChannel built from a name, values and a label. */
interface ChannelOwner
