/*
 * Holds one Content instance in a mutable field named full.
 */
package com.torvibex.dsc.mytrack.model

class FullContentHolder(var full: Content)
