/*
 * Stand-in for the maker's omnistore DAO library: a package's attribute string (Package.PackageAttrs) and its features
 * (PackageFeature, PackageFeatureProperty). Read from the database on every call; a database error is logged and read
 * as "no attributes" / "no feature".
 */
package com.brireria.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import net.obmevia.dao.omnistore.ConnectionUtil;

import org.apache.log4j.Logger;

public class PackageAttrDAO {

	private static final Logger log = Logger.getLogger(PackageAttrDAO.class);

	private static final PackageAttrDAO self = new PackageAttrDAO();

	private static final String GET_PACKAGE_ATTRS = "SELECT PackageAttrs FROM Package WHERE PackageId = ?";
	private static final String GET_FEATURE = "SELECT Enable FROM PackageFeature WHERE PackageId = ? AND FeatureName = ?";
	private static final String GET_FEATURE_PROPERTIES = "SELECT PropertyName, PropertyValue FROM PackageFeatureProperty "
			+ "WHERE PackageId = ? AND FeatureName = ?";

	public static PackageAttrDAO getInstance() {
		return self;
	}

	/** The package's attribute string, or null. */
	public String getPackageAttrs(int packageId) {
		try (Connection conn = ConnectionUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(GET_PACKAGE_ATTRS)) {
			ps.setInt(1, packageId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			log.error("getPackageAttrs fail, packageId:" + packageId, e);
			return null;
		}
	}

	/** The package's feature of that name, enabled or not, or null when the package lacks it. */
	public Feature getPackageFeature(int packageId, String featureName) {
		try (Connection conn = ConnectionUtil.getConnection()) {
			boolean enable;
			try (PreparedStatement ps = conn.prepareStatement(GET_FEATURE)) {
				ps.setInt(1, packageId);
				ps.setString(2, featureName);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						return null;
					enable = rs.getBoolean(1);
				}
			}
			Properties properties = new Properties();
			try (PreparedStatement ps = conn.prepareStatement(GET_FEATURE_PROPERTIES)) {
				ps.setInt(1, packageId);
				ps.setString(2, featureName);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						if (rs.getString(2) != null)
							properties.setProperty(rs.getString(1), rs.getString(2));
					}
				}
			}
			return new Feature(enable, properties);
		} catch (SQLException e) {
			log.error("getPackageFeature fail, packageId:" + packageId + " feature:" + featureName, e);
			return null;
		}
	}

	/** The package's feature of that name when it is enabled, else null. */
	public Feature getEnablePackageFeature(int packageId, String featureName) {
		Feature feature = getPackageFeature(packageId, featureName);
		return feature != null && feature.isEnable() ? feature : null;
	}
}
