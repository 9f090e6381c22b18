package com.pelvono.wivi.connection;

/*package*/ class Marker {
}
