package ZenlaRo;

/**
 * ECDSA signatures of the content added, in the XML signature form (r and s concatenated).
 */
public class EcdsaSigner extends ContentSigner {

    public EcdsaSigner(Certificate certificate, Object lock) {
        super(certificate, lock);
    }

    @Override
    protected String algorithm() {
        return hashName(hashAlgorithm) + "withECDSAinP1363Format";
    }
}
