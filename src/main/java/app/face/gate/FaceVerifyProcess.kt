/*
 * Exposes the library's VerifyProcess in this package, passing the builder straight through.
 */
package app.face.gate

import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.VerifyProcess

public class FaceVerifyProcess(faceProcessBuilder: FaceProcessBuilder) :
    VerifyProcess(faceProcessBuilder) {}
