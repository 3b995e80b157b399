/*
 * Stand-in for cocos2d-android's CCScene (the renderer is not served by any registry): the root node.
 */
package org.cocos2d.layers;

import org.cocos2d.nodes.CCNode;

public class CCScene extends CCNode {
}
