/*
 * Event names as enum constants, each holding an identical string value.
 */
package com.cyvizo.xcs.events

enum class EventNames(val value: String) {
    photoAlignment("photoAlignment");
}
