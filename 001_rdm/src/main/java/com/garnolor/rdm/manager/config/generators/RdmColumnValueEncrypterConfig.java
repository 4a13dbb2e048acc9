/*
 * Replaces string column values with the lowercase hex form of their hash, using the algorithm
 * held in the algorithm field. The encrypter from createInstance reads that field on every call.
 * validate reports an error unless the column type is STRING, which is the type the cast in
 * encrypt expects.
 */
package com.garnolor.rdm.manager.config.generators;

import com.garnolor.dqc.commons.util.SecureUtils;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.RdmColumnConfig;

import java.nio.charset.StandardCharsets;

/**
 * Column value encrypter that replaces string values by their hex encoded hash
 */
public class RdmColumnValueEncrypterConfig implements IRdmColumnValueEncrypterConfig {
    public enum RdmHashAlgorithm {
        MD5("MD5");

        private final String algorithm;

        RdmHashAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }
    private RdmHashAlgorithm algorithm;

    @Override
    public IRdmColumnValueEncrypter createInstance() {
        return new IRdmColumnValueEncrypter() {
            public Object encrypt(final Object value) {
                // Null passes through unchanged, so empty cells stay empty instead of being
                // hashed.
                if (value == null) {
                    return null;
                }

                StringBuilder sb = new StringBuilder();
                // The text is hashed as UTF-8 bytes, so the same string gives the same digest on
                // every platform.
                byte[] digest = SecureUtils.hashUp(((String)value).getBytes(StandardCharsets.UTF_8), algorithm.getAlgorithm());
                for(byte b : digest) {
                    // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff,
                    // so each byte always gives two digits and a 16-byte MD5 digest becomes 32
                    // characters.
                    sb.append(String.format("%02x",0xff&b));
                }
                return sb.toString();
            }
        };

    }

    public RdmHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(final RdmHashAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public void validate(final ISimpleServerMessageReporter reporter, final RdmColumnConfig columnConfig) {
        if(!RdmColumnType.STRING.equals(columnConfig.getType())){
            reporter.error("Column encrypter is supported only on type '" + RdmColumnType.STRING + "'.");
        }
    }
}
