package com.pelvono.wivi.dataevent;

// Placeholder type taken by the CompressThread constructor
class EmptyMarker {
}
