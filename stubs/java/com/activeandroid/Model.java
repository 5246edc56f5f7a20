// Stand-in for ActiveAndroid's Model (an ORM base class): the app's models extend it; nothing calls it.
package com.activeandroid;

public abstract class Model {
}
