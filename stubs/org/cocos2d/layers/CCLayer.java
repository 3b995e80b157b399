/*
 * Stand-in for cocos2d-android's CCLayer (the renderer is not served by any registry): a plain node.
 */
package org.cocos2d.layers;

import org.cocos2d.nodes.CCNode;

public class CCLayer extends CCNode {
}
