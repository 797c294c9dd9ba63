package com.elmelix.hypermedia.core;

/**
 * Element type of CoreLib.checkAudioPlayerOperations. No caller reads the array, so the class
 * carries no fields.
 */
public class AudioPlayerOperation {
}
