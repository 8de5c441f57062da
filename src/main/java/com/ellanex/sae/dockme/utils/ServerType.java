/*
 * Lists two server kinds: Production and Internal.
 */
package com.ellanex.sae.dockme.utils;

public enum ServerType {
    Production,
    Internal
}
