// Stand-ins for the transport library's classes, which cannot be had here: only their names and
// no-argument constructors are used.
package com.google.android.datatransport.cct

class CctBackendFactory
