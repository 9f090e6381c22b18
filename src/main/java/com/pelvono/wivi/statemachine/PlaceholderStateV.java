package com.pelvono.wivi.statemachine;

// Empty marker type
class PlaceholderStateV {
}
