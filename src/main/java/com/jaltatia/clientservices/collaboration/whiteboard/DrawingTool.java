package com.jaltatia.clientservices.collaboration.whiteboard;

/**
 * The whiteboard's drawing tools.
 */
enum DrawingTool {
}
