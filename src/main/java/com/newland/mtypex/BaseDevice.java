package com.newland.mtypex;

import com.newland.mtype.Device;

/**
 * What every reader the drivers connect to is: the owner its modules are made for.
 */
public abstract class BaseDevice implements Device {
}
