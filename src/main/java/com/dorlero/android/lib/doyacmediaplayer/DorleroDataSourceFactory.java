/*
 * Builds ExoPlayer data sources that read through DefaultDataSourceFactory and shift only the
 * start position of files whose path ends in ".dv". createDataSource wraps a fresh upstream source
 * each time. The wrapper forwards every call unchanged except open, which adds METADATA_SIZE to
 * the requested position before opening.
 */
package com.dorlero.android.lib.doyacmediaplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 로컬 미디어를 읽는 DataSource를 만든다. 다운로드한 ".dv" 파일은 앞부분의 4096 바이트 메타데이터 블록
 * (VideoCrypto)을 건너뛰고 그 뒤의 동영상 바이트부터 읽는다.
 */
public class DorleroDataSourceFactory implements DataSource.Factory {

    // VideoCrypto가 파일 앞에 기록하는 메타데이터 블록의 크기.
    private static final int METADATA_SIZE = 4096;

    /**
     * Created once; each createDataSource call takes a new upstream source from it.
     */
    private final DefaultDataSourceFactory mUpstreamFactory;

    public DorleroDataSourceFactory(Context context, String userAgent, @Nullable TransferListener listener) {
        mUpstreamFactory = new DefaultDataSourceFactory(context, userAgent, listener);
    }

    @Override
    public DataSource createDataSource() {
        return new DorleroDataSource(mUpstreamFactory.createDataSource());
    }

    private static class DorleroDataSource implements DataSource {
        private final DataSource mUpstream;

        DorleroDataSource(DataSource upstream) {
            mUpstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            mUpstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Only the path is checked, so a query does not matter. The check is case-sensitive,
            // and a null path leaves the position as it is. Example: position 0 opens the file at
            // byte 4096, and position 1000 at byte 5096.
            if (dataSpec.uri.getPath() != null && dataSpec.uri.getPath().endsWith(".dv")) {
                // Positions asked by the player count from the first video byte.
                dataSpec = dataSpec.buildUpon().setPosition(dataSpec.position + METADATA_SIZE).build();
            }
            // The returned length is what upstream reports from the shifted position, so for an
            // unbounded spec it already leaves out the metadata block.
            return mUpstream.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return mUpstream.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return mUpstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return mUpstream.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            mUpstream.close();
        }
    }
}
