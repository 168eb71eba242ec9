/*
 * Stand-in for the vendor native libraries that the check readers only load by name: mfc140 and
 * VisionAPI (loaded before PaniniWrapper) and Ts2Dll, Ts5Dll, dccdisplay, buicap32, dccimage and
 * DCCScanner (loaded by TS240Reader, which then works through the SollaVan Java stand-in). Nothing
 * calls into them, so this source holds no code; the stubs build compiles it once and names one
 * copy of the shared library after each of them (libmfc140.so, libTs2Dll.so, ...).
 */
