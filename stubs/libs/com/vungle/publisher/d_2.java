// Stand-in for Vungle's EventListener (obfuscated d_2): the app implements none of its callbacks.
package com.vungle.publisher;

public interface d_2 {
}
