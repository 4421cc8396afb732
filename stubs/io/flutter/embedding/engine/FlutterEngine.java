// Stand-in for the Flutter engine: a Dart executor whose messenger carries the platform channels,
// and a renderer that hands out SurfaceTexture entries as a TextureRegistry.
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final TextureRegistry renderer = new TextureRegistry() {
        private long nextId = 0;

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            long id = nextId++;
            SurfaceTexture texture = new SurfaceTexture((int) id);
            return new SurfaceTextureEntry() {
                @Override public SurfaceTexture surfaceTexture() { return texture; }
                @Override public long id() { return id; }
                @Override public void release() { texture.release(); }
            };
        }
    };

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public TextureRegistry getRenderer() {
        return renderer;
    }
}
