/*
 * Checks column values against a domain definition. The constructor copies the limits that fit the
 * column type into client validator parameters and compiles any regex once. validate then runs
 * every check and collects one message per failed check, so one value can produce several
 * messages. A null value fails only the required check.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.config.IRdmColumnValidator;
import com.garnolor.rdm.manager.config.RdmDomainConfig;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RdmDomainColumnValidator implements IRdmColumnValidator {

	private final RdmClientValidatorParameters pars;
	private final RdmColumnType type;
	private final IRdmServerMessages<RdmMessageTO> serverMessages;
	private Pattern regexPattern = null;

	public RdmDomainColumnValidator(final RdmDomainConfig d, final String domain, final boolean required, final IRdmServerMessages<RdmMessageTO> serverMessages) {
		this.type = d.getType();
		this.serverMessages = serverMessages;
		pars = new RdmClientValidatorParameters();

		pars.setCustomMessage(d.getErrorMsg());
		// Numeric types take min, max and size, and FLOAT also takes precision. STRING takes regex
		// and size. Any other type keeps only the custom message and the required flag.
		switch (d.getType()) {
		case BIG_INTEGER:
		case INTEGER:
		case FLOAT:
		case LONG_INTEGER:
			pars.setMax(d.getMax());
			pars.setMin(d.getMin());
			pars.setSize(d.getSize());
			
			if (d.getType() == RdmColumnType.FLOAT) {
				pars.setPrecision(d.getPrecision());
			}
			break;
		case STRING:
			pars.setRegex(d.getRegex());
			if (d.getRegex() != null) {
				try {
					regexPattern = Pattern.compile(d.getRegex());
				} catch (final PatternSyntaxException e) {
					// An invalid pattern fails the construction rather than each validation.
					throw new RdmSqlException(e);
				}
			}
			pars.setSize(d.getSize());
			break;
        default:
            break;
		}
		pars.setRequired(required);
	}

	@Override
	public List<RdmMessageTO> validate(final Object value) {
		final List<RdmMessageTO> messages = new ArrayList<>();
		if (pars.isRequired() && value == null) {
			messages.add(serverMessages.validationRequired());
		}
		// The checks run independently, and the messages are returned in this order.
		if (!checkMin(value)) {
			messages.add(serverMessages.validationLessThanMin());
		}
		if (!checkMax(value)) {
			messages.add(serverMessages.validationGreaterThanMax());
		}
		if (!checkString(value)) {
			messages.add(serverMessages.validationStringDoesNotSatisfyDomain());	
		}
		if (!checkLength(value)) {
			messages.add(serverMessages.validationSizeGreaterThanAllowed());
		}
		if (!checkPrecision(value)) {
			messages.add(serverMessages.validationPrecisionGreaterThanAllowed());
		}
		return messages;
	}

	private boolean checkPrecision(Object value) {
		// Precision is counted after trailing zeros are removed, so 12.3400 counts as 4 digits.
		if (value == null || pars.getPrecision() == null) {
			return true;
		}
		switch (type) {
		case FLOAT:
			final BigDecimal i = (BigDecimal) value;
			return i.stripTrailingZeros().precision() <= pars.getPrecision();
		default:
			return true;
		}
	}
	
	/**
	 * The value must already have the Java type that matches the column type, otherwise the cast
	 * throws. Lengths are counted on the string form, so -123 counts 4 characters.
	 */
	private boolean checkLength(final Object value) {
		if (value == null || pars.getSize() == null) {
			return true;
		}
		switch (type) {
		case BIG_INTEGER:
			final BigInteger b = (BigInteger) value;
			return b.toString().length() <= pars.getSize();

		case INTEGER:
			final Integer i = (Integer) value;
			return i.toString().length() <= pars.getSize();
			
		case FLOAT:
			final BigDecimal f = (BigDecimal) value;
			// Counts digits of the unscaled value: 12.50 has unscaled 1250, which is 4 characters.
			return f.unscaledValue().toString().length() <= pars.getSize();

		case LONG_INTEGER:
			final Long l = (Long) value;
			return l.toString().length() <= pars.getSize();

		case STRING:
			final String s = (String) value;
			return s.length() <= pars.getSize();

		default:
			return true;
		}
	}
	
	private boolean checkString(Object value) {
	    if (value == null || !RdmColumnType.STRING.equals(type)) {
	      return true;
	    }
	    final String s = (String) value;
	    if (regexPattern != null) {
	    	// matches() requires the whole string to match, so [A-Z]+ rejects "ABc".
	    	return regexPattern.matcher(s).matches();
	    }
	    return true;
	}

	private boolean checkMax(final Object value) {
		if (value == null || pars.getMax() == null) {
			return true;
		}

		switch (type) {
		case BIG_INTEGER:
			final BigInteger b = (BigInteger) value;
			// BIG_INTEGER and FLOAT values are compared as double.
			return b.doubleValue() <= pars.getMax();

		case INTEGER:
			final Integer i = (Integer) value;
			return i.intValue() <= pars.getMax();

		case FLOAT:
			final BigDecimal f = (BigDecimal) value;
			return f.doubleValue() <= pars.getMax();

		case LONG_INTEGER:
			final Long l = (Long) value;
			return l.longValue() <= pars.getMax();

		default:
			return true;
		}
	}

	private boolean checkMin(final Object value) {
		if (value == null || pars.getMin() == null) {
			return true;
		}

		switch (type) {
		case BIG_INTEGER:
			final BigInteger b = (BigInteger) value;
			return b.doubleValue() >= pars.getMin();

		case INTEGER:
			final Integer i = (Integer) value;
			return i.intValue() >= pars.getMin();

		case FLOAT:
			final BigDecimal f = (BigDecimal) value;
			return f.doubleValue() >= pars.getMin();

		case LONG_INTEGER:
			final Long l = (Long) value;
			return l.longValue() >= pars.getMin();

		default:
			return true;
		}
	}

	@Override
	public RdmClientValidatorParameters validatorParameters() {
		return pars;
	}

}
