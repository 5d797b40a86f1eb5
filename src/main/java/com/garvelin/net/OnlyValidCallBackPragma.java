package com.garvelin.net;

// Marker for callback interfaces that should only receive callbacks while still valid.
public interface OnlyValidCallBackPragma
{
}
