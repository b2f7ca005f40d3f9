/*
 * Empty abstract base type with no members.
 */
package com.ai.face.faceVerify.graphic;

public abstract class GraphicBase {
}
