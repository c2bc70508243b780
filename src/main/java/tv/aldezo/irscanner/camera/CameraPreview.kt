/*
 * Wires CameraX into a composable: once the provider future completes on the main thread, the
 * listener builds a Preview that draws into the remembered PreviewView and an ImageAnalysis that
 * hands frames to the analyzer on one remembered worker thread, then binds both to the current
 * lifecycle owner. Because the binding effect disposes before its replacement runs, an old binding
 * is always released before the next bind. The executor has its own effect and outlives rebinds.
 */
package tv.aldezo.irscanner.camera

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * Shows the camera of the given lens and runs the analyzer on its frames, off the main thread.
 * A new lens or analyzer rebinds; leaving the composition unbinds. Any failure to get or bind the
 * camera goes to onError.
 */
@Composable
fun CameraPreview(
    lensFacing: Int,
    analyzer: ImageAnalysis.Analyzer,
    modifier: Modifier = Modifier,
    onError: (Throwable) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the listener call the newest onError without keying the effect on it, so a fresh lambda
    // on recomposition doesn't rebind the camera.
    val currentOnError by rememberUpdatedState(onError)
    val previewView = remember { PreviewView(context) }
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    DisposableEffect(lensFacing, analyzer, lifecycleOwner) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        var bound: ProcessCameraProvider? = null
        // Cleared on dispose, so a provider that arrives after this effect has ended binds
        // nothing.
        var active = true
        providerFuture.addListener({
            if (!active) return@addListener
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val imageAnalysis = ImageAnalysis.Builder()
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(analysisExecutor, analyzer) }
                val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
                // Set before binding so onDispose can unbind even when the bind call threw.
                bound = provider
                provider.bindToLifecycle(lifecycleOwner, selector, preview, imageAnalysis)
            } catch (error: Exception) {
                currentOnError(error)
            }
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            active = false
            bound?.unbindAll()
        }
    }
    // Keyed apart from the binding, so a lens or analyzer change keeps the thread that the next
    // ImageAnalysis runs on.
    DisposableEffect(analysisExecutor) {
        onDispose { analysisExecutor.shutdown() }
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}
