/*
 * An empty AWT component subclass with no members of its own.
 */
package de.bradera.threed.terrain;

import java.awt.Component;

class HeightmapComponent extends Component {
}
