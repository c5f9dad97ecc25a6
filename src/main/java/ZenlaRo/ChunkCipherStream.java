package ZenlaRo;

/// A cipher stream to decrypt the input file
class ChunkCipherStream extends BlockCipherStream
    {
        private ChunkDecryptor decryptor = new ChunkDecryptor();
        ChunkCipherStream(byte[] metakey, byte[] kek, int filePad, int alignedInputSize, long expectedLength) 
        {
            super(kek, 64, 64, filePad, alignedInputSize, 64);
            // The decryptor is set up with metakey, kek and expectedLength before any data passes through.
            decryptor.init(metakey, kek, expectedLength);
            decrypt = true;
            padded = true;
            streaming = true;
        }

        @Override
        protected void flushCipher() throws Exception {
            // At the end of the stream the decryptor finishes on the stream's buffer.
            decryptor.finish(this.buffer);
        }
       
    }
