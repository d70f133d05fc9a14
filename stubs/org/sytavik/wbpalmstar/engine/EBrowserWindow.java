/*
 * Stand-in for the engine's browser window: the plug-in only asks that its view has one.
 */
package org.sytavik.wbpalmstar.engine;

public class EBrowserWindow {
}
