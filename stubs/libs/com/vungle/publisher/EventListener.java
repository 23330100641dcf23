// Stand-in for Vungle's EventListener: the app implements none of its callbacks.
package com.vungle.publisher;

public interface EventListener {
}
